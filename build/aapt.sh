#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to $1/aars and makes R with aapt.
# Usage: sh build/aapt.sh <target dir> <framework-res.apk>
set -e
T=$(cd "$1" && pwd); FW="$2"
mkdir -p "$T/aar" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r"
RES=""; PKGS="android.support.design"
for a in "$T"/aars/*.aar; do
    n=$(basename "$a" .aar)
    d="$T/aar/$n"
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    case "$n" in
        androidx.*) out="$T/test-aar-classes" ;;   # test-scope AARs (Robolectric's)
        *) out="$T/classes"
           [ -d "$d/res" ] && RES="$RES -S $d/res"
           p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
           [ -n "$p" ] && PKGS="$PKGS:$p" ;;
    esac
    [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
done
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" \
    -M src/main/AndroidManifest.xml -S src/main/res $RES -I "$FW" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
