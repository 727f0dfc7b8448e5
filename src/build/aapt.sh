#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each unpacked AAR's classes on the class path
# (target/classes), makes R.java for the app and for every AAR package with aapt, and the binary
# resource apk plus test_config.properties that Robolectric loads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/../.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S "$base/src/main/res")
packages=()
for file in "$target"/aar-files/*.aar; do
  dir="$target/aar/$(basename "$file" .aar)"
  [ -d "$dir" ] || { mkdir -p "$dir" && (cd "$dir" && unzip -qo "$file"); }
done
for aar in "$target"/aar/*/; do
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && jar xf "$aar/classes.jar" && rm -rf META-INF)
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.norbevel.adellamp3thebest
PROPS
