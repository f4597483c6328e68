// Stand-in for the esafirm image picker's selection mode (not served in Maven Central), under the name its callers use.
package com.esafirm.imagepicker.features

enum class a_2 { SINGLE, MULTIPLE }
