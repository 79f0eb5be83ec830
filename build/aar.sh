#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AAR (and apklib) dependencies, puts their classes
# in target/classes, and runs aapt over the app's and the libraries' resources to write R.
set -euo pipefail
T=$(realpath -m "${1:-target}")
rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-sources/vpi"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/vpi"
res=(-S src/main/res)
pkgs=(com.artifex.mupdflib com.onesignal)
for f in "$T"/aar-files/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case "$p" in me.dm7.barcodescanner.*|uk.co.senab.photoview|com.onesignal) ;; *) pkgs+=("$p") ;; esac
done
# ViewPagerIndicator comes as an apklib: its sources compile with the app, except IcsLinearLayout and
# the two indicators that need it (they do not compile against API 35).
for f in "$T"/aar-files/*.apklib; do
    d="$T/aar/$(basename "$f" .apklib)"
    unzip -qo "$f" -d "$d"
    (cd "$d/src" && find . -name '*.java' ! -name IcsLinearLayout.java ! -name TabPageIndicator.java \
        ! -name IconPageIndicator.java -exec cp --parents {} "$T/generated-sources/vpi" \;)
    res+=(-S "$d/res")
    pkgs+=(com.viewpagerindicator)
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
