#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (classes into target/classes,
# res/ for aapt) and runs Debian's aapt over src/main/res and every AAR's res/, generating each
# R the code imports into target/generated-sources/r and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
out=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$out" "$target/classes" "$gen"
res_args=()
packages=(fentarel.android.map fentarel.android.ota com.fentarel.fentarel.mediaeditor com.fentarel.android.sdk
          com.fentarel.speechmanager fentarel.utils com.luck.picture.lib)
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^pl.droidsonroids.gif$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
