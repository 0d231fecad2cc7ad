# Run by Maven: installs Capacitor, unzips the AARs' classes beside the app's and compiles all
# resources with aapt.
set -e
npm install
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/gen target/assets
res="-S src/main/res -S $cap/res"
packages=
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  packages="$packages$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"):"
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no <id> tag in values.
    sed -i 's|<id name=|<item type="id" name=|' "$dir"/res/values/values.xml 2>/dev/null || true
    res="$res -S $dir/res"
  fi
done
cp -r src/main/assets/. $cap/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -A target/assets -F target/resources.ap_ \
  -J target/gen --custom-package com.getcapacitor.android --extra-packages "$packages"
