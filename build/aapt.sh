#!/usr/bin/env bash
# Unpacks the AAR dependencies (Maven puts none on a class path) and builds R and the resource
# package with Debian's aapt. Run by Maven in generate-sources from the project folder.
# Argument: the framework-res.apk to link against.
set -euo pipefail
framework=$1
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/aapt"

res_args=()
packages=()
unpack() { # $1: AAR path, $2: folder its classes go to
    local aar=$1 name dir
    # two artifacts may share a file name (android.arch's two "runtime"), so the path's checksum leads
    name=$(echo "$aar" | cksum | cut -d' ' -f1)-$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
    [ "$2" = "$target/classes" ] || return 0
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}

IFS=':' read -r -a main_aars <<< "$(cat "$target/aar-main.txt")"
IFS=':' read -r -a test_aars <<< "$(cat "$target/aar-test.txt")"
for aar in "${main_aars[@]}"; do
    [ -n "$aar" ] && unpack "$aar" "$target/classes"
done
for aar in "${test_aars[@]}"; do
    case ":$(cat "$target/aar-main.txt"):" in
        *":$aar:"*) ;;
        *) [ -n "$aar" ] && unpack "$aar" "$target/test-classes" ;;
    esac
done

extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --auto-add-overlay ${extra:+--extra-packages "$extra"} -I "$framework" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
