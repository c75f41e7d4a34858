#!/usr/bin/env bash
# The Android build steps Maven has no plugin for, run by the pom in generate-sources:
# the AARs' classes onto the class paths, every resource packaged by aapt into target/resources.ap_
# (the libraries' R classes generated, the app's checked-in R kept), and the native stand-ins.
# Usage: build/android.sh <framework-res.apk> <JDK home>
set -euo pipefail
framework_res=$1
java_home=$2
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/native"

res=(-S src/main/res)
packages=()
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 reads aapt2's <id name="x"/> only as <item type="id" name="x"/>
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$framework_res" "${res[@]}" \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$t/resources.ap_"
# The app's own R is the checked-in one; res/values/public.xml keeps its numbers true.
rm "$t/generated-sources/r/za/co/pelvazo/selfhosted/app/R.java"

for lib in dldecrypt sdkwrap; do
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        "stubs/native/$lib.c" -o "$t/native/lib$lib.so"
done
