#!/bin/sh
# Build step (maven-antrun, generate-sources): explodes the AARs Maven copied to target/aar, links
# src/main/res with their res into target/app.ap_ through Debian's aapt, generates the libraries' R
# classes (the app keeps its own R.java) and puts the AARs' classes on the class paths.
set -e
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res="" pkgs=""
for scope in main test; do
  for a in "$t/aar/$scope"/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar)
    [ "$scope" = test ] && [ -f "$t/aar/main/$n.aar" ] && continue
    d="$t/aar/x/$n"
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && jar xf "$j")
    done
    [ "$scope" = test ] && continue
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      # aapt 1 refuses the <id name="x"/> tag of newer AARs.
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
      res="$res -S $d/res"
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
  done
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $res --extra-packages "$pkgs" \
  -J "$t/generated-sources/r" -F "$t/app.ap_"
rm -f "$t/generated-sources/r/com/galrelin/app/R.java"
