#!/usr/bin/env bash
# Puts the androidx libraries that Maven copied to target/libs on the class path (target/classes) and
# runs Debian's aapt over the app's manifest and the AARs' resources: it writes their R classes and
# target/app.ap_, the resource table that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes aar r
for jar in libs/*.jar; do unzip -qo "$jar" -d classes; done
res=() packages=()
for aar in libs/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    # aapt of API 29 reads no <id name=...> shorthand and no android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F app.ap_
javac -nowarn -d classes $(find r -name R.java)
