#!/usr/bin/env bash
# Builds the Android parts that Maven has no plugin for (run by the pom in generate-sources).
# Usage: android-prep.sh <target-dir> <framework-res.apk>
# - puts every unpacked AAR's classes.jar (+ libs/*.jar) on the class path (main -> target/classes, test -> target/test-classes)
# - runs aapt: R.java for the app package and every library package, and target/resources.ap_ for Robolectric
set -euo pipefail
T="$1"; FW="$2"; B="$(cd "$T/.." && pwd)"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
# unzip each copied .aar into a folder beside it
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -f "$a" ] || continue
  d="${a%.aar}"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
done
extract() { # <aar-root> <dest>
  local d
  for d in "$1"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      # META-INF's .kotlin_module files stay: kotlinc finds top-level functions (core-ktx's edit) through them
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$2"
    done
  done
  return 0
}
extract "$T/aar/main" "$T/classes"
extract "$T/aar/test" "$T/test-classes"

S_ARGS=(-S "$B/src/main/res")
A_ARGS=()
[ -d "$B/src/main/assets" ] && A_ARGS+=(-A "$B/src/main/assets")
PKGS=()
for d in "$T"/aar/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library needs its own R class only if its R.txt lists something
  [ -n "$p" ] && [ -s "$d/R.txt" ] && PKGS+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "${d%/}/res"); fi
  # NOTE: aapt1 allows only one -A; library assets are ignored here
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -I "$FW" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
