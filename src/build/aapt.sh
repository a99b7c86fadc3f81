#!/bin/sh
# Build step (Maven's process-sources): puts the AARs' classes on the class path and makes R with Debian's aapt.
# $1 = build directory, $2 = the libraries' packages whose R classes are made too (colon-separated)
set -e
out=$1
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=""
for a in "$out"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"
  unzip -o -q "$a" -d "$d"
  cp "$d/classes.jar" "$d.jar"
  case "$a" in */monitor-*) continue ;; esac
  unzip -o -q "$d/classes.jar" -d "$out/classes" -x "META-INF/*"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -o -q "$j" -d "$out/classes" -x "META-INF/*"; done
  [ -d "$d/res" ] && res="$res -S $d/res"
done
aapt package -f -m -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res $res \
  --auto-add-overlay --extra-packages "$2" -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.belnolix.android.cloudnasfrontend\n' \
  "$PWD/src/main/AndroidManifest.xml" "$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
