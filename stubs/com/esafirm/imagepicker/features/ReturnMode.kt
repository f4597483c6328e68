// Stand-in for the esafirm image picker's ReturnMode (not served in Maven Central).
package com.esafirm.imagepicker.features

enum class ReturnMode { NONE, ALL }
