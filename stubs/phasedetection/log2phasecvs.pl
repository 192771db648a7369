#!/usr/bin/perl
# Stand-in for the external phase detection script, which cannot be had. It runs the in-process
# phase detection of target/bralazo.jar (bralazo.phase.PhaseDetection) with the same arguments:
# the options, "-b <script dir>" and the log path, which PhaseDetection takes from the last one.
use strict;
my ($dir) = $0 =~ m{^(.*)/[^/]*$};
$dir = "." unless defined $dir;
exec("java", "-cp", "$dir/../../target/bralazo.jar", "bralazo.phase.PhaseDetection", @ARGV)
	or die "cannot run java: $!\n";
