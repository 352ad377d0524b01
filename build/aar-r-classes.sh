#!/usr/bin/env bash
# Writes the R class of each unpacked androidx library: its package from AndroidManifest.xml, its
# resources from R.txt. A library's R.txt leaves the ids to the app's build; here they are numbered
# across all the libraries (0x7f, type, entry), so no two resources share an id.
# Usage: aar-r-classes.sh AAR_FOLDER OUT_FOLDER (each library unpacked in AAR_FOLDER/NAME/).
set -euo pipefail
for d in "$1"/*/; do
  [ -s "$d/R.txt" ] || continue
  echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml") $d/R.txt"
done | awk -v out="$2" '
{
  pkg = $1; dir = pkg; gsub(/\./, "/", dir); dir = out "/" dir
  system("mkdir -p " dir); file = dir "/R.java"; type = ""
  printf "package %s;\n\npublic final class R {\n", pkg > file
  while ((getline line < $2) > 0) {
    split(line, f, " ")
    if (f[2] != type) {
      if (type != "") print "    }" > file
      type = f[2]; printf "    public static final class %s {\n", type > file
    }
    if (f[1] == "int[]") {
      sub(/^[^{]*/, "", line); gsub(/[{}]/, "", line)
      printf "        public static int[] %s = {%s};\n", f[3], line > file
    } else if (type == "styleable") {
      printf "        public static int %s = %s;\n", f[3], f[4] > file
    } else {
      if (!((type, f[3]) in id)) {
        if (!(type in types)) types[type] = ++ntypes
        id[type, f[3]] = sprintf("0x7f%02x%04x", types[type], count[type]++)
      }
      printf "        public static int %s = %s;\n", f[3], id[type, f[3]] > file
    }
  }
  close($2)
  if (type != "") print "    }" > file
  print "}" > file; close(file)
}'
