# Unpacks each AAR among the dependencies ($@): its classes go to classes/, its res/ into one
# aapt call with this library's manifest, whose R classes are compiled beside them.
set -e
rm -rf aar gen && mkdir -p aar gen classes test-classes/com/android/tools
res=() packages=
for f in "$@"; do
  [[ $f == *.aar ]] || continue
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  packages+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"):
  [ -d "$d/res" ] || continue
  # aapt of API 29 reads neither <id> tags, formats given to android: attributes, nor lStar (API 31)
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
    -e '/name="android:/s/ format="[^"]*"//' -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk --extra-packages "${packages%:}" "${res[@]}"
javac -nowarn -d classes $(find gen -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=zone.yusei.godvip\n' \
  "$PWD/res.apk" "$(cd .. && pwd)/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
