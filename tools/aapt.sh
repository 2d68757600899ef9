#!/bin/sh
# Run by exec-maven-plugin at generate-sources (see pom.xml), from the project directory.
# In:  target/aar/*.aar   every AAR dependency (maven-dependency-plugin:copy-dependencies put them there)
# Out: target/classes/    the classes of every AAR (Maven puts no AAR on a class path)
#      target/generated-sources/r/  R.java for the app and for every AAR's package, with aapt's ids
#      target/resources.ap_         the resource APK Robolectric loads (see test_config.properties)
set -eu
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=""; PKGS=""
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
    done
    # Debian's aapt (v1, Android 10) predates two things AARs use: <id name=".."/> (aapt2 syntax)
    # and android:lStar (API 31). Rewrite them; the renamed attr keeps R.styleable.*_android_lStar.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
  fi
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
ASSETS=""; if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi
# App resources first: the first -S wins; --auto-add-overlay lets the AARs' -S add new resources.
# --extra-packages writes the same R (same ids) for each AAR package, as the AAR classes expect.
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -0 tflite -J $T/generated-sources/r -F $T/resources.ap_ ${PKGS:+--extra-packages ${PKGS#:}}
