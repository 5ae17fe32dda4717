#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the library AARs that Maven copied to target/aars and
# target/test-aars, puts their classes on the class paths, and links src/main/res with the libraries' resources
# through Debian's aapt into the R classes (target/generated-sources/r) and target/resources.ap_.
# Usage: bash aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
res_args=()
asset_args=()
packages=()

unpack() { # unpack <aar dir> <classes dir>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" "$2"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class'
        done
        if [ -d "$dir/res/layout" ]; then
            # aapt 10 takes no forward @id references, nor constraintlayout 2's barrierMargin (material 1.3)
            sed -i -e 's#"@id/#"@+id/#g' -e '/app:barrierMargin=/d' "$dir"/res/layout/*.xml
        fi
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${asset_args[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
