#!/bin/bash
# Unpacks the support library AARs onto the class path and runs aapt to make R.java and the resource apk.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=()
PKGS=()
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]; }
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m -J $T/generated-sources/r -M AndroidManifest.xml -S res "${RES[@]}" \
  --auto-add-overlay --extra-packages "$EXTRA" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
