#!/bin/sh
# Stand-in for the PACS host's storage commitment tool ($COMMIT_HOME/bin/commitObject.sh), run by cases.CommitmentSender:
#   commitObject.sh -o <object file> [-s]
# It records the commitment request of an existing object in $VAR/commit.log (-s: also sent on to the commitment users).
obj=""
send=no
while getopts "o:s" opt; do
    case $opt in
        o) obj=$OPTARG ;;
        s) send=yes ;;
        *) echo "usage: commitObject.sh -o <object file> [-s]" >&2; exit 2 ;;
    esac
done
if [ -z "$obj" ] || [ ! -f "$obj" ]; then
    echo "commitObject.sh: no such object: $obj" >&2
    exit 1
fi
echo "$(date '+%Y-%m-%d %H:%M:%S') commit $obj send=$send" >> "${VAR:-/tmp}/commit.log"
echo "commit requested for $obj (send=$send)"
