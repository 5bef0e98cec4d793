#!/bin/bash
# Run by exec-maven-plugin (generate-sources), after maven-dependency-plugin copied the AARs
# to target/aars/<scope>/. Needs Debian packages aapt and android-framework-res.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-aar-classes/com/android/tools

res=() pkgs=()
for a in $T/aars/compile/*.aar; do          # support libraries: classes + res
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
for a in $T/aars/test/*.aar; do             # androidx.test:monitor etc. (from Robolectric)
  unzip -p "$a" classes.jar > $T/tmp-classes.jar
  unzip -qo $T/tmp-classes.jar -d $T/test-aar-classes
done
rm -f $T/tmp-classes.jar

# R.java for the app and for each library package, plus a resource APK for Robolectric.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_

# The file the Android Gradle plugin writes for Robolectric (includeAndroidResources = true).
B=$(pwd)
cat > $T/test-aar-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$B/$T/resources.ap_
android_custom_package=com.example.luke.t6dongle
EOT
