#!/usr/bin/env bash
# Run by the build at initialize, after maven-dependency-plugin copied the AARs to target/aars.
# Maven puts no AAR on a class path: each AAR's classes.jar is extracted into target/classes.
# Debian's aapt then makes the R classes of the AARs that have resources, and the resource apk
# that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-res generated-sources/r && mkdir -p classes aar-res generated-sources/r
packages=() res=()
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  if unzip -l "$aar" classes.jar >/dev/null; then
    unzip -p "$aar" classes.jar > "aar-res/$name.jar"
    unzip -qo "aar-res/$name.jar" -d classes
  fi
  if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "aar-res/$name"
    # aapt 1 knows no android:lStar (API 31) and no <id> tag.
    find "aar-res/$name/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' -e 's/<id name=/<item type="id" name=/' {} +
    packages+=("$(grep -o 'package="[^"]*"' "aar-res/$name/AndroidManifest.xml" | cut -d'"' -f2)")
    res+=(-S "aar-res/$name/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${res[@]}"
