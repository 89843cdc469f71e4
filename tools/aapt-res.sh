#!/bin/bash
# Called by pom.xml (generate-sources): unpacks the AARs, mends what aapt 1 rejects in their values,
# declares every @+id once, runs aapt for R (app and every library package, one id space) and the
# resource apk, and unpacks the AARs' classes into the class folders.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/ids-res $T/generated-sources/r
mkdir -p $T/aar-x $T/ids-res/values $T/generated-sources/r $T/classes $T/test-classes
resdirs=()
pkgs=()
for kind in aars test-aars; do
  out=$T/classes
  [ $kind = test-aars ] && out=$T/test-classes
  for aar in $T/$kind/*.aar; do
    [ -e "$aar" ] || continue
    # the test scope repeats the compile scope: only test-only AARs are taken from it
    [ $kind = test-aars ] && [ -e "$T/aars/$(basename "$aar")" ] && continue
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
    done
    [ $kind = aars ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      resdirs+=(-S "$d/res")
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;' \
        -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="$1"/>#g;' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="$1"#g;' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="$1"#g;' {} +
    fi
  done
done
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res $T/aar-x/*/res 2>/dev/null | sed 's#@+id/##' | sort -u |
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > $T/ids-res/values/ids.xml
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${resdirs[@]}" -S $T/ids-res "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
