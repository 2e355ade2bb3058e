# Unpacks the AARs ($1: compile scope, $2: test scope) onto the class paths, and makes R and
# the resource apk with Debian's aapt; support-compat's classes go first so androidx.core's win.
set -e
T=$PWD/target
rm -rf $T/aar $T/r
mkdir -p $T/aar $T/r $T/test-classes/com/android/tools
res="-S src/main/res" pkgs=
for f in $(printf '%s\n' $1 | grep support-compat) $(printf '%s\n' $1 | grep -v support-compat); do
  d=$T/aar/$(basename $f .aar)
  unzip -qo $f -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes; fi
  if [[ $f == *support-compat* ]]; then continue; fi
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
  fi
done
for f in $2; do
  unzip -qo $f classes.jar -d $T/aar/test
  unzip -qo $T/aar/test/classes.jar -d $T/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res -A src/main/assets \
  --extra-packages ${pkgs#:} -J $T/r -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  $PWD/src/main/AndroidManifest.xml $T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
