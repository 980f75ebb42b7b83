#!/bin/bash
set -e
cd "$(dirname "$0")"
out=target/generated-sources/r
for f in target/aar-files/*.aar; do d=target/aar/$(basename $f .aar); [ -d $d ] || { mkdir -p $d; (cd $d && jar xf ../../aar-files/$(basename $f)); }; done
mkdir -p $out
args=()
pk=()
for d in target/aar/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && pk+=("$p")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -J $out -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" --extra-packages "$extra" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
