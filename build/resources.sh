#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (main: the app's, test: the
# tests'), puts their classes into target/classes or target/test-classes, and runs aapt over the
# app's res and the libraries' res: R.java for the app and each library package, and
# target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
for kind in main test; do
    out=target/classes
    [ "$kind" = test ] && out=target/test-classes
    mkdir -p "$out" "target/aar-x/$kind"
    for aar in target/aars/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=target/aar-x/$kind/$(basename "$aar" .aar)
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
        done
    done
done
res=()
packages=()
for dir in target/aar-x/main/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
