#!/bin/sh
# Stand-in for the analysis tool's reports: each <Name>/<Name>.exe links here, and the name of
# the link is the report's. It takes the tool's arguments (-p platform -u user -l input folder
# -ol output folder) and exits 0; the report itself, <Name>_*.csv, is input that a run or test
# puts into the interval or daily folder.
name=$(basename "$0" .exe)
while [ $# -gt 0 ]; do
  case "$1" in
    -l) in="$2"; shift 2 ;;
    -p|-u|-ol) shift 2 ;;
    *) echo "$name: unknown argument $1" >&2; exit 2 ;;
  esac
done
[ -d "$in" ] || { echo "$name: no input folder $in" >&2; exit 2; }
exit 0
