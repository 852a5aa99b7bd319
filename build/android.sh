#!/bin/sh
# Does for the Maven build what Capacitor's Gradle build does: fetches @capacitor/android from
# npm, unpacks the AARs that Maven copied to target/aars (classes into target/classes), and
# compiles the app's, Capacitor's and every AAR's resources with Debian's aapt into
# target/resources.apk, with the R classes of Capacitor and of each library package.
# The committed com.fenvitia.app.R stays: aapt writes the full table as Capacitor's R instead.
set -e
cd "$(dirname "$0")/.."
npm ci --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/classes $t/generated-sources/r
res=""
pkgs=""
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    [ -d "$d/res" ] || continue
    # aapt 1 knows neither <id name="x"/> nor API 31's android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# As `cap copy` does, the bridge script goes beside the app's assets.
cp -r src/main/assets/. $t/assets/
cp $cap/assets/native-bridge.js $t/assets/
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res $res \
    -A $t/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F $t/resources.apk -J $t/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
