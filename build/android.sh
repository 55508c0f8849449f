#!/bin/bash
# The Android part of the Maven build (run by exec-maven-plugin at generate-sources):
# unpacks the AAR dependencies, makes the R classes and target/resources.ap_ with Debian's aapt,
# merges the assets a phone's build would merge (each AAR's assets/ and src/main/assets) into
# $T/assets, and lays out the Kotlin sources to compile, less the files named in build/excluded.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/aar-x $T/generated-sources/r $T/kotlin-src $T/assets
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r $T/kotlin-src $T/assets

res=() pakety=()
for f in $T/aar/all/*.aar; do
  n=$(basename "$f" .aar)
  d=$T/aar-x/$n
  unzip -qo "$f" -d "$d"
  if [ -e "$T/aar/main/$n.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  [ "$dest" = "$T/classes" ] || continue
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  pakety+=("$p")
  if [ -d "$d/res" ]; then
    # This aapt knows API 29 only: drop what names later framework attributes and resources.
    rm -rf "$d"/res/values-v31 "$d"/res/values-night-v31 \
      "$d"/res/drawable-v31/glance_error_layout_background.xml \
      "$d"/res/drawable-v31/glance_loading_layout_background.xml
    find "$d/res" -name '*.xml' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' \
      -e 's/ android:clipToOutline="[^"]*"//g' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
done

# Robolectric reads the manifest as written; aapt (API 29) doesn't know the microphone service type nor <queries>.
mkdir -p $T/aapt
sed -e 's/ android:foregroundServiceType="[^"]*"//' -e '/<queries>/,/<\/queries>/d' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M $T/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" -A $T/assets \
  -I $FRAMEWORK --extra-packages "$(IFS=:; echo "${pakety[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_

# androidx.core reads this id, which the dropped attribute would have given.
sed -i 's/^\( *\)public static int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' \
  $T/generated-sources/r/androidx/core/R.java

cp -r src/main/java/. $T/kotlin-src/
while read -r f; do
  case "$f" in ''|'#'*) ;; *) rm -f "$T/kotlin-src/ru/valrevia/dengi/$f" ;; esac
done < build/excluded.txt
