#!/usr/bin/perl
# Stand-in for the TFA command-line tool: only the calls the daemon makes.
#   tfactl.pl <categoryid> <commandid>   collects one of server, server_disk, server_network,
#       server_ospackages, server_osparameter from this machine, writes one JSON record a line
#       and prints "JsonFile to generate <path>".
#   tfactl.pl dbglevel -set <profile> [-timeout <n>s]   records the request in
#       <tfa home>/internal/dbglevel.log.
# Installed as <tfa home>/bin/tfactl.pl.
use strict;
use warnings;
use File::Basename;
use FindBin;
use JSON::PP;
use POSIX qw(strftime uname);
use Sys::Hostname;
use Time::HiRes qw(gettimeofday);

my $home = dirname($FindBin::RealBin);
my $internal = "$home/internal";
my ($category, $command, @rest) = @ARGV;
die "usage: tfactl.pl <categoryid> <commandid> | dbglevel -set <profile> [-timeout <n>s]\n"
  unless defined $command;

if ($category eq 'dbglevel') {
  my %opt = ($command, @rest);
  die "usage: tfactl.pl dbglevel -set <profile> [-timeout <n>s]\n" unless defined $opt{'-set'};
  open(my $log, '>>', "$internal/dbglevel.log") or die "cannot write $internal/dbglevel.log: $!\n";
  print $log strftime('%Y-%m-%d %H:%M:%S', localtime), " set $opt{'-set'} timeout ",
    ($opt{'-timeout'} // 'none'), "\n";
  close($log);
  print "Profile $opt{'-set'} set\n";
  exit 0;
}

my ($sec, $usec) = gettimeofday();
my $host = hostname();
my %base = (data_type => $command, hostname => $host,
            timestamp => strftime('%Y%m%d%H%M%S', localtime($sec)) . sprintf('%03d', $usec / 1000));
my @records;

sub run { my @out = `$_[0] 2>/dev/null`; chomp(@out); return @out; }

if ($command eq 'server') {
  my ($sys, undef, $release) = uname();
  my $fqdn = (gethostbyname($host))[0] // $host;
  my $domain = $fqdn =~ /^[^.]+\.(.+)$/ ? $1 : '';
  push @records, { domainname => $domain, osname => $sys, osversion => $release };
} elsif ($command eq 'server_disk') {
  for (run('df -P -x tmpfs -x devtmpfs')) {
    my @f = split ' ';
    next if @f < 6 || $f[1] !~ /^\d+$/;
    push @records, { filesystem => $f[0], size_kb => $f[1], used_kb => $f[2],
                     available_kb => $f[3], capacity => $f[4], mountpoint => $f[5] };
  }
} elsif ($command eq 'server_network') {
  for my $dir (glob('/sys/class/net/*')) {
    my %r = (interface => ($dir =~ m{([^/]+)$})[0]);
    for my $attr (qw(address operstate mtu)) {
      if (open(my $fh, '<', "$dir/$attr")) { chomp($r{$attr} = <$fh> // ''); close($fh); }
    }
    push @records, \%r;
  }
} elsif ($command eq 'server_ospackages') {
  my @pkgs = run(q{dpkg-query -W -f '${Package}\t${Version}\n'});
  @pkgs = run(q{rpm -qa --qf '%{NAME}\t%{VERSION}-%{RELEASE}\n'}) unless @pkgs;
  for (@pkgs) {
    my ($name, $version) = split /\t/;
    push @records, { package => $name, version => $version // '' };
  }
} elsif ($command eq 'server_osparameter') {
  for my $file (glob('/proc/sys/kernel/*')) {
    next unless -f $file && -r $file && open(my $fh, '<', $file);
    my $value = join(' ', map { chomp; $_ } <$fh>);
    close($fh);
    $value =~ s/\s+/ /g;
    $value =~ s/^ | $//g;
    push @records, { name => 'kernel.' . ($file =~ m{([^/]+)$})[0], value => $value };
  }
} else {
  die "tfactl.pl: unknown command $category $command\n";
}

my $json = JSON::PP->new->canonical;
my $file = "$internal/${command}_$base{timestamp}_$$.json";
open(my $out, '>', $file) or die "cannot write $file: $!\n";
print $out $json->encode({ %base, %$_ }), "\n" for @records;
close($out);
print "JsonFile to generate $file\n";
