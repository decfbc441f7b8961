#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs that the dependency plugin copied
# into target/aar (classes into target/classes, res for aapt), then let Debian's aapt make R
# for the app's packages and the libraries' packages, and the resource table Robolectric reads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="${1:-$root/target}"
framework=/usr/share/android-framework-res/framework-res.apk
# the project's own packages that take R, and androidx.core (its classes read its R though its res is
# left out below); the other AARs' packages are added below
packages="com.service.common:com.service.mpandroidchart:com.service.pdfform:androidx.core"

mkdir -p "$target/classes" "$target/unpacked" "$target/generated-sources/r" \
         "$target/test-classes/com/android/tools"
res_args=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: only META-INF
  fi
  # androidx copies of the support resources would clash with them: their classes stay, their res not
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages:$package"
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.service.reports
EOF
