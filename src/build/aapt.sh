#!/usr/bin/env bash
# Run by Maven in generate-sources. Stands in for Android's Gradle plugin: unzips each AAR that
# maven-dependency-plugin copied to target/aar, puts its classes into target/classes, and links
# the resources with Debian's aapt2 into R.java (the app's and each AAR package's) and
# target/app.apk, the resource APK that Robolectric loads.
set -eu
t=target
rm -rf $t/aar-x $t/flat
mkdir -p $t/flat $t/classes $t/generated-sources/r
libs=() packages=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar-x/$name
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $t/classes
  # Its attributes are not in the API 29 framework-res.apk.
  [[ $name != core-splashscreen-* ]] || rm -rf "$dir/res/values-v31"
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o $t/flat/$name.zip
    libs+=(-R $t/flat/$name.zip)
  fi
  [ ! -s "$dir/R.txt" ] || packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${libs[@]}" $t/flat/app.zip --java $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -o $t/app.apk
