#!/usr/bin/env bash
# Run by Maven at generate-sources, with the build directory as its argument, after the AARs were
# copied to target/aars. Maven puts no AAR on a class path, so their classes are unpacked into
# target/classes; Debian's aapt links the app's resources with theirs into target/resources.ap_,
# writes the libraries' R classes as test sources, and Robolectric is pointed at the result.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
work=$target/aar-unpacked
gen=$target/generated-test-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res=() packages=()
for aar in "$target"/aars/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done

# aapt v1 knows neither aapt2's <id name="x"/> shorthand nor the API-31 attribute android:lStar.
find "$work" -path '*/res/values*/*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +

# The app's own R class is given in src/main/java: aapt writes its copy elsewhere, and it is dropped.
aapt package -f --auto-add-overlay --max-res-version 29 \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -F "$target/resources.ap_" -m -J "$gen" \
  --custom-package aapt.unused --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf "$gen/aapt"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=org.bririto.mraab
EOF
