#!/usr/bin/env bash
# Run by Maven (generate-sources) after copy-dependencies. Unpacks each AAR: its classes go onto
# the main (target/aars) or test (target/test-aars) class path, its res/ to aapt, which makes R
# for com.galtenor and every library package, and the resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
res=()
packages=()
for pair in aars:classes test-aars:test-classes; do
  from=target/${pair%%:*}
  to=$root/target/${pair##*:}
  mkdir -p "$to"
  for aar in "$from"/*.aar; do
    [ -e "$aar" ] || continue
    dir=target/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$root/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then (cd "$to" && jar xf "$root/$jar"); fi
    done
    if [ "$from" = target/aars ]; then
      if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
