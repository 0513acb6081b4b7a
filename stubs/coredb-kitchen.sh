#!/bin/sh
# Stand-in for Kettle (PDI) kitchen, a host program that CoreDB does not build. etl/bin/coredb-kitchen.exe
# links here, so MergeManager launches it for each due ETL task. It runs no job: it prints the job, the
# parameters and the environment it was given and exits 0. Only shell builtins, as the environment is cleared.
while [ $# -gt 0 ]; do
	case "$1" in
	/file) echo "kitchen stand-in: job file $2"; shift ;;
	/job) echo "kitchen stand-in: job $2"; shift ;;
	-param:*) echo "kitchen stand-in: param ${1#-param:}" ;;
	*) echo "kitchen stand-in: argument $1" ;;
	esac
	shift
done
echo "kitchen stand-in: working directory $PWD"
export -p | while read -r line; do echo "kitchen stand-in: env ${line#export }"; done
exit 0
