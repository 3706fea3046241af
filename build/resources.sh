#!/usr/bin/env bash
# Unpacks the AAR libraries (classes onto the class path, res/ to aapt) and makes R and the
# resource package with Debian's aapt; writes the test config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
rm -rf $T/aar-x; mkdir -p $T/aar-x
res=(-S src/main/res)
pkgs=()
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  main=$T/aars/main/$name.aar
  out=$T/classes
  if [ "$aar" != "$main" ]; then
    [ -f "$main" ] && continue
    out=$T/test-classes
  fi
  d=$T/aar-x/$name
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d $out -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
  done
  [ "$out" = "$T/classes" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  # The first commit ships this library's R itself.
  [ "$pkg" = me.dm7.barcodescanner.zxing ] && continue
  pkgs+=("$pkg")
  # aapt v1 refuses androidx.core's resources beside support-compat 28's.
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ $name != androidx.* ]]; then
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_custom_package=tw.com.zalverel.ah
PROPS
