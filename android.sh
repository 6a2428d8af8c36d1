#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied (their classes onto
# target/classes or target/test-classes), then makes R and the resource apk with aapt.
# Usage: bash android.sh <framework-res.apk>
set -euo pipefail
framework=$1
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=() packages=()
unpack() { # unpack <aar dir> <classes dir>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$(realpath "${aar%.aar}")
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$dir.aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$j" ]; then (cd "$2" && jar xf "$j"); fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack $t/aar/main $t/classes
app_res=("${res[@]}") app_packages=("${packages[@]}")
unpack $t/aar/test $t/test-classes
rm -rf $t/classes/META-INF $t/test-classes/META-INF
extra=$(IFS=:; echo "${app_packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${app_res[@]}" --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/dj.apk
