# Unpacks the AARs and links all resources with aapt into target.
set -e
cap=../node_modules/@capacitor/android/capacitor/src/main
cd target
mkdir -p gen assets
cp -r $cap/assets/. ../src/main/assets/. assets
S="-S ../src/main/res -S $cap/res" P=com.getcapacitor.android
for a in dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] || continue
  sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml || true
  S="$S -S $d/res" P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $S -A assets -F app.ap_ -J gen \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $P
rm gen/cloud/zalrimex/mengji/R.java
cp -r $cap/java/. gen
