#!/usr/bin/env bash
# Puts the AAR libraries' classes on the class path and links the app's resources with theirs:
# Debian's aapt writes the R classes (target/generated-sources/r) and target/resources.ap_,
# which Robolectric loads. Also makes the platform replacement's certificate (target/stubs).
# Run by Maven at generate-sources; see ../shared/BUILD-NOTES.md for the why of each patch.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_RES=(src/main/res stubs/agendacalendarview/res)

stamp=$T/resources.ap_
if [ -f "$stamp" ] && [ -z "$(find src/main/AndroidManifest.xml "${APP_RES[@]}" $T/aars -newer "$stamp" | head -1)" ]; then
    exit 0
fi

# material >= 1.7: aapt v1 knows neither <macro> nor a percentage dimen
inline_macros() {
    python3 - "$1" <<'PY'
import pathlib, re, sys
files = list(pathlib.Path(sys.argv[1]).rglob('*.xml'))
macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
macros = {}
for f in files:
    macros.update(macro.findall(f.read_text()))
use = re.compile(r'@macro/([A-Za-z0-9_.]+)')
for f in files:
    text = macro.sub('', f.read_text())
    while use.search(text):
        text = use.sub(lambda m: macros[m.group(1)], text)
    text = re.sub(r'<dimen name="([^"]+)">(\d+)%</dimen>', r'<item name="\1" type="fraction">\2%</item>', text)
    text = text.replace('@dimen/m3_fab_corner_size', '@fraction/m3_fab_corner_size')
    f.write_text(text)
PY
}

rm -rf $T/aar $T/test-aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
res_args=()
packages=(com.github.tibolte.agendacalendarview)
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 links against the API 29 framework: no folders for newer APIs
        find "$dir/res" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        grep -rq '<macro' "$dir/res" && inline_macros "$dir/res"
        res_args+=(-S "$dir/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ]; then
        packages+=("$pkg")
    fi
done

# test-only libraries (Robolectric's androidx.test): classes only
for aar in $T/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    unzip -q -o -j "$aar" classes.jar -d $T/test-aar
    mkdir -p $T/test-classes && unzip -q -o $T/test-aar/classes.jar -d $T/test-classes -x 'META-INF/*'
done

app_res=()
for r in "${APP_RES[@]}"; do app_res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${app_res[@]}" "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_

# core reads R.styleable.ColorStateListItem_android_lStar, whose attribute aapt v1 can't know
find $T/generated-sources/r -name R.java | while read -r f; do
    sed -i '/\/\*\*/,/\*\//d' "$f"
    if grep -q 'int ColorStateListItem_lStar = ' "$f"; then
        sed -i -E 's#^( *)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' "$f"
    fi
done

# the platform replacement's certificate, for every host name the app calls, and a trust store
mkdir -p $T/stubs
if [ ! -f $T/stubs/truststore.p12 ]; then
    hosts=$(awk '!/^#/ && NF > 1 {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
    keytool -genkeypair -keystore $T/stubs/server.p12 -storetype PKCS12 -storepass changeit \
        -alias platform -keyalg RSA -keysize 2048 -validity 3650 -dname CN=platform.example -ext "SAN=$hosts" 2>/dev/null
    keytool -exportcert -keystore $T/stubs/server.p12 -storepass changeit -alias platform -file $T/stubs/server.crt 2>/dev/null
    keytool -importcert -noprompt -keystore $T/stubs/truststore.p12 -storetype PKCS12 -storepass changeit \
        -alias platform -file $T/stubs/server.crt 2>/dev/null
fi
