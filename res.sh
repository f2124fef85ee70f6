#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: unpacks the AARs that Maven copied into
# target/aar, packages the app's, Capacitor's and the AARs' resources and assets with Debian's aapt
# into the apk that Robolectric loads, and writes the libraries' R classes. com.norbevo.app.R and
# androidx.viewpager.R are committed and are not generated again.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-res $T/assets $T/generated-sources/r
mkdir -p $T/aar-res $T/assets $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

res=()
packages=
for aar in $T/aar/main/*.aar; do
  dir=$T/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $T/classes
  if [ -d "$dir/res" ]; then
    # Debian's aapt knows no android:lStar and no short <id name="x"/> form.
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then
    packages+=":$package"
  fi
done
for aar in $T/aar/test/*.aar; do
  unzip -p "$aar" classes.jar > $T/test.jar
  unzip -qo $T/test.jar -d $T/test-classes
done

cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S $CAP/res "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${packages#:}" \
  -F $T/resources.apk

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.norbevo.app
PROPERTIES
