#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes) and makes R for the app and every
# library package with Debian's aapt, plus the resource package and test config that Robolectric reads.
set -euo pipefail
T=target
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/generated-test-resources/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<CFG
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.syvitro.vkplayer
CFG
