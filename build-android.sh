#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Maven puts no AAR on a class path: this unpacks the
# AARs copied to target/aars, puts their classes into target/classes, and compiles src/main/res with
# theirs by Debian's aapt into target/resources.ap_, writing the libraries' R classes. The app's R
# and androidx.recyclerview's R are kept by hand in src/main/java.
set -euo pipefail
target=$1 generated=$2
base=$(cd "$(dirname "$0")" && pwd)
rm -rf "$target/aar" && mkdir -p "$target/aar" "$target/classes" "$generated"
res=() packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ "$pkg" != androidx.recyclerview ]; then packages+=("$pkg"); fi
  if [ ! -d "$dir/res" ]; then continue; fi
  # aapt v1 does not know the <id name=".."/> shorthand.
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" -J "$generated" \
  --custom-package "${packages[0]}" --extra-packages "$extra"
