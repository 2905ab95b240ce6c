#!/usr/bin/env bash
# Unpacks the .aar libraries (classes into the compile output, res for aapt) and runs
# Debian's aapt over the app's and the libraries' resources: R.java and a resources apk.
# Usage: build-res.sh AAR_DIR GEN_DIR CLASSES_DIR FRAMEWORK_APK
set -euo pipefail
aars=$1 gen=$2 classes=$3 framework=$4
cd "$(dirname "$0")"
mkdir -p "$gen" "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
    dir="$aars/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 10 reads only the long form of aapt2's <id name="x"/>
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" \
    -F target/resources.ap_
