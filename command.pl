#!/usr/bin/perl
# The adapter's start. SRM runs "perl command.pl" in the install folder with the command XML on
# standard input. The five query commands run their own class with OutputFile, StatusFile,
# LogDirectory and LogLevel (and the locale for queryStrings); every other command goes to
# SRARunner with the input saved under log/.
use strict;
use warnings;

my $home = '/srm/sra';
my $classpath = "$home/target/classes:$home/target/lib/*";
my %queries = map { lc($_) => $_ }
	qw(queryInfo queryCapabilities queryConnectionParameters queryErrorDefinitions queryStrings);

my $xml = do { local $/; <STDIN> };

sub element {
	my ($name) = @_;
	return '' unless $xml =~ m{<$name(?:\s[^>]*)?>\s*([^<]*?)\s*</$name>}s;
	my $text = $1;
	my %entities = (lt => '<', gt => '>', amp => '&', quot => '"', apos => "'");
	$text =~ s/&(lt|gt|amp|quot|apos);/$entities{$1}/g;
	return $text;
}

my $name = element('Name');
my $input = "$home/log/$name-$$.xml";
open(my $fh, '>', $input) or die "cannot write $input: $!";
print $fh $xml;
close($fh);

my @args;
if (my $class = $queries{lc $name}) {
	@args = ($class, map { element($_) } qw(OutputFile StatusFile LogDirectory LogLevel));
	push @args, element('Locale') if $class eq 'queryStrings';
} else {
	@args = ('com.ibm.cstl.hsg.sra.svc.SRARunner', $input);
}
system('java', '-cp', $classpath, @args);
my $status = $? == -1 ? 1 : $? >> 8;
unlink $input;
exit $status;
