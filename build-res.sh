#!/bin/bash
# Puts the classes of the aar libraries on the class path and makes R and the resource package with aapt.
# $1: the build folder (target by default).
set -e
T=${1:-target}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for a in $T/aar/main/*.aar; do unzip -p "$a" classes.jar > $T/aar/lib.jar; unzip -qo $T/aar/lib.jar -d $T/classes; done
for a in $T/aar/test/*.aar; do [ -e "$a" ] || continue; unzip -p "$a" classes.jar > $T/aar/lib.jar; unzip -qo $T/aar/lib.jar -d $T/test-classes; done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_merged_resources=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/res" "$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
