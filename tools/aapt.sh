#!/usr/bin/env bash
# Run by exec-maven-plugin (phase generate-sources) after maven-dependency-plugin copied
# every AAR dependency to $T/aar/<scope>/<groupId>.<artifactId>-<version>.aar.
#  1. unzips each AAR and puts its classes.jar and libs/*.jar on the class path:
#     compile scope -> target/classes, test scope (androidx.test:monitor...) -> target/test-classes
#  2. runs aapt over the app's res plus every compile AAR's res, generating R.java for the app
#     and for each AAR's manifest package, and target/resources.apk (binary manifest,
#     resources.arsc, res/, assets/)
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where they are.
set -euo pipefail
T=${1:-target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

res=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$T/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  if [ "$scope" = test ]; then classes=$T/test-classes; else classes=$T/classes; fi
  mkdir -p "$classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ "$scope" != test ]; then
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

mkdir -p "$T/generated-sources/r"
(set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK_RES" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.apk")

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.apk
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)
PROPS
