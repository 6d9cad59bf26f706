#!/bin/bash
# Unpacks the AARs that Maven copied (classes onto the class path, res for aapt) and links the
# app's resources with Debian's aapt: R.java for the app and each AAR package that uses its R
# (androidx.cardview keeps its committed R), plus the resource apk and config Robolectric reads.
# Usage: aapt.sh <work dir with aars/> <classes dir> <test classes dir>
set -e
out=$1; classes=$2; testclasses=$3; base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$out/x" "$out/r"; mkdir -p "$out/x" "$out/r" "$classes" "$testclasses/com/android/tools"
res=(-S "$base/src/main/res"); extra=()
for aar in "$out"/aars/*.aar; do
  d="$out/x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$classes"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  # aapt 1 reads <item type="id" name="x"/>, not aapt 2's short <id name="x"/>.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && [ "$pkg" != androidx.cardview ] && extra+=("$pkg")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/r" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$out/resources.ap_"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.draritro.ardiscatalog
PROPS
