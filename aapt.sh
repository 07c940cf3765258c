# Puts the classes of target/aar/*.aar on the classpath and builds R for the app and them
set -e
cd target
mkdir -p classes gen aarx
for aar in aar/*.aar; do
  dir=aarx/$(basename $aar .aar)
  rm -rf $dir && unzip -qo $aar -d $dir
  [ ! -f $dir/classes.jar ] || (cd classes && unzip -qo ../$dir/classes.jar)
  [ -d $dir/res ] || continue
  find $dir/res -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
  res="$res -S $dir/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --extra-packages ${pkgs#:} -J gen -F eguide.ap_
javac -nowarn -d classes $(find gen -name R.java)
