#!/usr/bin/env bash
# Puts the AARs that maven-dependency-plugin copied to target/aar on the class path, links the app's
# resources with theirs by Debian's aapt into target/res.apk (read by Robolectric) and compiles the
# libraries' R classes. The app's own R is the checked-in src/main/java/pl/talbenex/webview/R.java.
set -euo pipefail
cd "$(dirname "$0")"
target=target
rm -rf "$target/aar-x" "$target/gen"
mkdir -p "$target/aar-x" "$target/gen" "$target/classes"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither aapt2's <id name=.../> nor attributes newer than its framework-res.
        rm -rf "$dir"/res/*-v3?
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/res.apk" -J "$target/gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$target/gen/pl/talbenex/webview/R.java"
find "$target/gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$target/classes"
