#!/usr/bin/env bash
# Opens the support-library AARs that Maven copied into target/aar, puts their classes on the class path
# (target/classes; the test-only ones into target/test-classes), then has Debian's aapt build R and the
# resource table from the app's res/ and the AARs' res/, and tells Robolectric where they are.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(pwd)
aars="$target/aar"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$aars/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$name" in
    androidx.test*) out="$target/test-classes" ;;
    *) out="$target/classes" ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # exit 11: the jar holds nothing but META-INF
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dev.app.cheb.azzdin
PROPS
