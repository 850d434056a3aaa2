#!/usr/bin/env bash
# Called by pom.xml in generate-sources: explodes each AAR (arguments after the first), puts its classes
# on the class path, and runs aapt over the app's and the AARs' resources to make R.java for every
# package and the resource apk that Robolectric reads. $1 is the framework-res.apk to link against.
set -euo pipefail
framework=$1; shift
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
res=(); pkgs=()
for f in "$@"; do
  d=target/aar/$(basename "$f" .aar)
  rm -rf "$d"; unzip -q -o "$f" -d "$d"
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=...> nor the android:lStar attribute
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d target/classes; fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --ignore-assets '!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~:<dir>values-v31:<dir>values-night-v31:<dir>drawable-v31' \
  -J target/generated-sources/r -F target/app.apk
echo "android_resource_apk=$PWD/target/app.apk" > target/test-classes/com/android/tools/test_config.properties
