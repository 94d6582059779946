#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies put the AARs in $T/aar.
# 1. unpack each AAR; its classes.jar goes into target/classes (so it is on the compile and test classpaths).
#    This includes test-scope AARs: Robolectric itself needs androidx.test:monitor (an AAR) on the classpath.
# 2. aapt (v0.2, Debian) links src/main/res + every AAR's res against framework-res.apk (API 29),
#    writing R.java for us and for every AAR package, and the resource APK Robolectric loads
# 3. com/android/tools/test_config.properties tells Robolectric (binary resources) where they are
set -e
T=$1 S= P=
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=so.plotline.insights\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
