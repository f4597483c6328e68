#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, patches what
# aapt v1 rejects, makes R with aapt, gives each library an R of its own and writes Robolectric's config.
set -euo pipefail
T=target A=target/aar R=target/generated-sources/r APP=com.telrania.princessy
mkdir -p $T/classes $T/test-classes/com/android/tools $R
res=()
for aar in $A/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -A src/main/assets -J $R -F $T/resources.ap_
app_r=$R/${APP//.//}/R.java
sed -i 's/public static final class /public static class /' "$app_r"
# Library bytecode reads its own R (e.g. androidx.appcompat.R$styleable): each extends the app's.
for d in $A/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$pkg" = "$APP" ] && continue
  out=$R/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for type in $(awk '{print $2}' "$d/R.txt" | sort -u); do
      grep -q "public static class $type " "$app_r" &&
        echo "    public static class $type extends $APP.R.$type {}"
    done
    echo "}"
  } > "$out"
done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
PROPS
: > $T/no-hosts
