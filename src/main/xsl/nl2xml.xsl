<?xml version="1.0" encoding="UTF-8"?>
<!--
  nl2xml.xsl: Notelist V2 text to timewise MusicXML 3.0.
  The source document is one root element whose text is the notelist.
  NightXML runs timepart.xsl over the result for partwise output.
-->
<xsl:stylesheet version="3.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:nl="urn:nightxml:notelist"
    xmlns:math="http://www.w3.org/2005/xpath-functions/math"
    exclude-result-prefixes="xs nl math">

  <xsl:output method="xml" indent="yes" encoding="UTF-8"
      doctype-system="http://www.musicxml.org/dtds/timewise.dtd"
      doctype-public="-//Recordare//DTD MusicXML 3.0 Timewise//EN"/>

  <xsl:variable name="lines" select="tokenize(string(/), '\r?\n')"/>
  <xsl:variable name="header" select="$lines[1]"/>
  <xsl:variable name="title" select="if (matches($header, &quot;file='[^']*'&quot;))
      then replace($header, &quot;^.*?file='([^']*)'.*$&quot;, '$1') else 'Untitled'"/>
  <xsl:variable name="startmeas" as="xs:integer" select="if (matches($header, 'startmeas=-?\d+'))
      then xs:integer(replace($header, '^.*startmeas=(-?\d+).*$', '$1')) else 1"/>
  <!-- staves per part, from "partstaves=N1 N2 ... 0" -->
  <xsl:variable name="staves" as="xs:integer*">
    <xsl:variable name="t" select="tokenize(replace($header, '^.*partstaves=([0-9 ]*).*$', '$1'))"/>
    <xsl:sequence select="if (matches($header, 'partstaves=') and $t = '0')
        then (for $i in 1 to index-of($t, '0')[1] - 1 return xs:integer($t[$i])) else 1"/>
  </xsl:variable>

  <!-- durations in ticks (480 a quarter) and names, by dur code 1..9 -->
  <xsl:variable name="base" select="(3840, 1920, 960, 480, 240, 120, 60, 30, 15)"/>
  <xsl:variable name="types" select="('breve', 'whole', 'half', 'quarter', 'eighth', '16th', '32nd', '64th', '128th')"/>
  <xsl:variable name="dynamics" select="('pppp', 'ppp', 'pp', 'p', 'mp', 'mf', 'f', 'ff', 'fff', 'ffff',
      'più p', 'meno p', 'meno f', 'più f', 'sf', 'fz', 'sfz', 'rf', 'rfz', 'fp', 'sfp')"/>

  <!-- first staff of part $p, and the part that holds staff $s -->
  <xsl:function name="nl:first" as="xs:integer">
    <xsl:param name="p" as="xs:integer"/>
    <xsl:sequence select="1 + sum($staves[position() lt $p])"/>
  </xsl:function>
  <xsl:function name="nl:part" as="xs:integer">
    <xsl:param name="s" as="xs:integer"/>
    <xsl:sequence select="(for $p in 1 to count($staves) return
        if ($s lt nl:first($p) + $staves[$p]) then $p else (), count($staves))[1]"/>
  </xsl:function>

  <!-- Pass 1: one element r a record, fields taken by position; m is the measure index. -->
  <xsl:variable name="records">
    <xsl:iterate select="$lines[position() gt 1]">
      <xsl:param name="m" select="0"/>
      <xsl:variable name="k" select="substring(., 1, 1)"/>
      <xsl:variable name="f" select="for $x in tokenize(.)[position() gt 1]
          return if (contains($x, '=')) then substring-after($x, '=') else $x"/>
      <xsl:variable name="text" select="replace(., &quot;^[^']*'(.*)'.*$&quot;, '$1')"/>
      <xsl:variable name="names" select="
          if ($k = 'N' or $k = 'G') then ('t', 'v', 'npt', 'stf', 'dur', 'dots', 'nn', 'acc', 'eAcc', 'pDur', 'vel', 'fl', 'appear', 'mods')
          else if ($k = 'R') then ('t', 'v', 'npt', 'stf', 'dur', 'dots', 'fl', 'appear', 'mods')
          else if ($k = '/') then ('t', 'type')
          else if ($k = 'C') then ('stf', 'type')
          else if ($k = 'K') then ('stf', 'ks', 'sign')
          else if ($k = 'T') then ('stf', 'num', 'denom', 'displ')
          else if ($k = 'D') then ('stf', 'dType')
          else if ($k = 'A') then ('v', 'npt', 'stf', 'style')
          else if ($k = 'M') then ('stf')
          else if ($k = 'P') then ('v', 'npt', 'num', 'denom')
          else ()"/>
      <xsl:variable name="mm" select="if ($k = '/') then $m + 1 else $m"/>
      <xsl:if test="exists($names)">
        <r k="{$k}" i="{position()}" m="{$mm}">
          <xsl:for-each select="$names">
            <xsl:variable name="n" select="position()"/>
            <xsl:if test="exists($f[$n])">
              <xsl:attribute name="{.}" select="$f[$n]"/>
            </xsl:if>
          </xsl:for-each>
          <xsl:if test="$k = ('A', 'M')">
            <xsl:attribute name="text" select="$text"/>
          </xsl:if>
          <xsl:if test="$k = 'M'">
            <xsl:attribute name="mark" select="replace(., &quot;^.*'\s*&quot;, '')"/>
          </xsl:if>
          <xsl:if test="$f[1] and $k = ('N', 'R', 'G', 'C', 'K', 'T', 'D', 'M')">
            <xsl:attribute name="p" select="nl:part(xs:integer(if ($k = ('N', 'R', 'G')) then $f[4] else $f[1]))"/>
          </xsl:if>
        </r>
      </xsl:if>
      <xsl:next-iteration>
        <xsl:with-param name="m" select="$mm"/>
      </xsl:next-iteration>
    </xsl:iterate>
  </xsl:variable>

  <xsl:key name="measure" match="r" use="@m"/>
  <!-- D, M and A records belong to the next note of their staff (D, M) or voice (A) -->
  <xsl:key name="attached" match="r[@k = ('D', 'M')]"
      use="following-sibling::r[@k = ('N', 'R', 'G')][@stf = current()/@stf][1]/@i"/>
  <xsl:key name="attached" match="r[@k = 'A']"
      use="following-sibling::r[@k = ('N', 'R', 'G')][@npt = current()/@npt][@v = current()/@v][1]/@i"/>

  <xsl:variable name="measures" select="0 to max(($records/r/@m ! xs:integer(.), 0))"/>
  <xsl:variable name="lastMeasure" select="(0, $measures[exists(key('measure', string(.), $records)[@k = ('N', 'R', 'G')])])[last()]"/>

  <xsl:template match="/">
    <score-timewise version="3.0">
      <movement-title><xsl:value-of select="$title"/></movement-title>
      <part-list>
        <xsl:for-each select="1 to count($staves)">
          <score-part id="P{.}">
            <part-name>Part <xsl:value-of select="."/></part-name>
          </score-part>
        </xsl:for-each>
      </part-list>
      <xsl:for-each select="$measures[. le $lastMeasure]">
        <xsl:variable name="m" select="."/>
        <xsl:variable name="recs" select="key('measure', string($m), $records)"/>
        <xsl:variable name="start" select="if ($m = 0) then 0 else xs:integer($recs[@k = '/']/@t)"/>
        <xsl:variable name="closing" select="key('measure', string($m + 1), $records)[@k = '/']/@type"/>
        <measure number="{$startmeas + $m}">
          <xsl:for-each select="1 to count($staves)">
            <xsl:call-template name="part">
              <xsl:with-param name="p" select="."/>
              <xsl:with-param name="m" select="$m"/>
              <xsl:with-param name="recs" select="$recs"/>
              <xsl:with-param name="start" select="$start"/>
              <xsl:with-param name="closing" select="$closing"/>
            </xsl:call-template>
          </xsl:for-each>
        </measure>
      </xsl:for-each>
    </score-timewise>
  </xsl:template>

  <xsl:template name="part">
    <xsl:param name="p" as="xs:integer"/>
    <xsl:param name="m" as="xs:integer"/>
    <xsl:param name="recs" as="element(r)*"/>
    <xsl:param name="start" as="xs:integer"/>
    <xsl:param name="closing"/>
    <xsl:variable name="first" select="nl:first($p)"/>
    <xsl:variable name="multi" select="$staves[$p] gt 1"/>
    <xsl:variable name="opening" select="$recs[@k = '/']/@type"/>
    <part id="P{$p}">
      <xsl:if test="$opening = ('5', '7')">
        <barline location="left">
          <bar-style>heavy-light</bar-style>
          <repeat direction="forward"/>
        </barline>
      </xsl:if>
      <xsl:variable name="cs" select="$recs[@p = $p][@k = 'C']"/>
      <xsl:variable name="ks" select="$recs[@p = $p][@k = 'K']"/>
      <xsl:variable name="ts" select="$recs[@p = $p][@k = 'T']"/>
      <xsl:if test="$m = 0 or exists($cs | $ks | $ts)">
        <attributes>
          <xsl:if test="$m = 0"><divisions>480</divisions></xsl:if>
          <!-- the last K and C line of each staff, one time signature for the part -->
          <xsl:for-each-group select="$ks" group-by="@stf">
            <xsl:variable name="k" select="current-group()[last()]"/>
            <key>
              <xsl:if test="$multi"><xsl:attribute name="number" select="$k/@stf - $first + 1"/></xsl:if>
              <fifths><xsl:value-of select="if ($k/@sign = 'b') then -xs:integer($k/@ks) else $k/@ks"/></fifths>
            </key>
          </xsl:for-each-group>
          <xsl:for-each select="$ts[last()]">
            <time>
              <xsl:if test="@displ = ('2', '3', '4')">
                <xsl:attribute name="symbol" select="('common', 'cut', 'single-number')[xs:integer(current()/@displ) - 1]"/>
              </xsl:if>
              <beats><xsl:value-of select="@num"/></beats>
              <beat-type><xsl:value-of select="@denom"/></beat-type>
            </time>
          </xsl:for-each>
          <xsl:if test="$m = 0 and $multi"><staves><xsl:value-of select="$staves[$p]"/></staves></xsl:if>
          <xsl:for-each-group select="$cs" group-by="@stf">
            <xsl:variable name="c" select="xs:integer(current-group()[last()]/@type)"/>
            <clef>
              <xsl:if test="$multi"><xsl:attribute name="number" select="@stf - $first + 1"/></xsl:if>
              <sign><xsl:value-of select="('G', 'G', 'G', 'C', 'C', 'C', 'G', 'C', 'C', 'F', 'F', 'percussion')[$c]"/></sign>
              <xsl:if test="$c ne 12"><line><xsl:value-of select="(2, 1, 2, 1, 2, 3, 2, 4, 5, 4, 4)[$c]"/></line></xsl:if>
              <xsl:if test="$c = (1, 7, 11)">
                <clef-octave-change><xsl:value-of select="if ($c = 1) then 1 else -1"/></clef-octave-change>
              </xsl:if>
            </clef>
          </xsl:for-each-group>
        </attributes>
      </xsl:if>
      <!-- each voice in turn, a backup to the measure start between voices -->
      <xsl:variable name="notes" select="$recs[@k = ('N', 'R', 'G')][@npt = $p]"/>
      <xsl:variable name="voices" select="sort(distinct-values($notes/@v ! xs:integer(.)))"/>
      <xsl:for-each select="$voices">
        <xsl:variable name="v" select="."/>
        <xsl:variable name="sorted" as="element(r)*">
          <xsl:perform-sort select="$notes[@v = $v]">
            <xsl:sort select="nl:time(.)"/>
            <xsl:sort select="@k ne 'G'"/>
            <xsl:sort select="xs:integer(@i)"/>
          </xsl:perform-sort>
        </xsl:variable>
        <!-- a group is a chord (N lines at one t), a rest, or a grace note with its chord notes -->
        <xsl:variable name="groups" as="element(g)*">
          <xsl:for-each-group select="$sorted" group-adjacent="if (@k = 'N') then 'N' || @t else if (@k = 'R') then @i
              else 'G' || count(preceding-sibling::r[@k = 'G'][@npt = $p][@v = $v][not(starts-with(@fl, '-'))])">
            <g t="{nl:time(.) - $start}" d="{if (@k = 'G') then 0 else nl:ticks(.)}">
              <xsl:apply-templates select="key('attached', current-group()/@i)[@k = ('D', 'M') or starts-with(@style, 'S')]" mode="direction">
                <xsl:with-param name="multi" select="$multi"/>
                <xsl:with-param name="first" select="$first"/>
              </xsl:apply-templates>
              <xsl:for-each select="current-group()">
                <xsl:sort select="not(starts-with(@fl, '+'))"/>
                <xsl:apply-templates select="." mode="note">
                  <xsl:with-param name="chord" select="position() gt 1"/>
                  <xsl:with-param name="multi" select="$multi"/>
                  <xsl:with-param name="first" select="$first"/>
                </xsl:apply-templates>
              </xsl:for-each>
            </g>
          </xsl:for-each-group>
        </xsl:variable>
        <xsl:for-each select="$groups">
          <xsl:variable name="k" select="position()"/>
          <xsl:variable name="t" select="xs:integer(@t)"/>
          <xsl:variable name="at" select="if ($k = 1) then 0 else xs:integer($groups[$k - 1]/@t) + xs:integer($groups[$k - 1]/@d)"/>
          <xsl:if test="$t gt $at">
            <forward><duration><xsl:value-of select="$t - $at"/></duration><voice><xsl:value-of select="$v"/></voice></forward>
          </xsl:if>
          <xsl:if test="$t lt $at">
            <backup><duration><xsl:value-of select="$at - $t"/></duration></backup>
          </xsl:if>
          <xsl:copy-of select="node()"/>
        </xsl:for-each>
        <xsl:variable name="end" select="xs:integer($groups[last()]/@t) + xs:integer($groups[last()]/@d)"/>
        <xsl:if test="position() lt last() and $end gt 0">
          <backup><duration><xsl:value-of select="$end"/></duration></backup>
        </xsl:if>
      </xsl:for-each>
      <xsl:if test="$closing = ('2', '3', '4', '6', '7')">
        <barline location="right">
          <bar-style><xsl:value-of select="('light-light', 'light-heavy', 'heavy-heavy', '', 'light-heavy', 'light-heavy')[xs:integer($closing) - 1]"/></bar-style>
          <xsl:if test="$closing = ('6', '7')"><repeat direction="backward"/></xsl:if>
        </barline>
      </xsl:if>
    </part>
  </xsl:template>

  <!-- the time of a record; a grace note takes the time of the next note of its voice -->
  <xsl:function name="nl:time" as="xs:integer">
    <xsl:param name="r" as="element(r)"/>
    <xsl:sequence select="xs:integer(if ($r/@k ne 'G') then $r/@t else
        ($r/following-sibling::r[@k = ('N', 'R')][@npt = $r/@npt][@v = $r/@v][1]/@t,
         $r/preceding-sibling::r[@k = ('N', 'R')][@npt = $r/@npt][@v = $r/@v][1]/@t, 0)[1])"/>
  </xsl:function>

  <!-- ticks of a note or rest: dur and dots, scaled inside a tuplet; a negative dur fills the measure -->
  <xsl:function name="nl:ticks" as="xs:integer">
    <xsl:param name="r" as="element(r)"/>
    <xsl:variable name="dur" select="xs:integer($r/@dur)"/>
    <xsl:sequence select="
        if ($dur lt 0) then (for $time in $r/preceding-sibling::r[@k = 'T'][@p = $r/@p][1]
            return xs:integer($time/@num) * 1920 idiv xs:integer($time/@denom), 1920)[1]
        else if ($dur = 0 or $dur gt 9) then xs:integer(round(number($r/@pDur) * 20 div 19))
        else xs:integer(round(sum(for $i in 0 to xs:integer($r/@dots) return $base[$dur] div math:pow(2, $i))
            * (for $tuplet in nl:tuplet($r) return number($tuplet/@denom) div number($tuplet/@num), 1)[1]))"/>
  </xsl:function>

  <!-- the P line of a note flagged T -->
  <xsl:function name="nl:tuplet" as="element(r)?">
    <xsl:param name="r" as="element(r)"/>
    <xsl:sequence select="if (substring($r/@fl, 6, 1) = 'T')
        then $r/preceding-sibling::r[@k = 'P'][@npt = $r/@npt][@v = $r/@v][1] else ()"/>
  </xsl:function>

  <!-- D, M and A (S) lines to a direction -->
  <xsl:template match="r" mode="direction">
    <xsl:param name="multi" as="xs:boolean"/>
    <xsl:param name="first" as="xs:integer"/>
    <xsl:variable name="d" select="if (@k = 'D') then xs:integer(@dType) else 0"/>
    <xsl:variable name="unit" select="replace(@mark, '^([bwhqesrxy])\.?=.+$', '$1')"/>
    <xsl:variable name="content" as="element()*">
      <xsl:if test="$d = (1 to 21)">
        <direction-type>
          <dynamics>
            <xsl:element name="{if ($d = (11 to 14)) then 'other-dynamics' else $dynamics[$d]}">
              <xsl:if test="$d = (11 to 14)"><xsl:value-of select="$dynamics[$d]"/></xsl:if>
            </xsl:element>
          </dynamics>
        </direction-type>
      </xsl:if>
      <xsl:if test="@text ne ''">
        <direction-type><words><xsl:value-of select="@text"/></words></direction-type>
      </xsl:if>
      <xsl:if test="string-length($unit) = 1">
        <direction-type>
          <metronome>
            <beat-unit><xsl:value-of select="$types[index-of(('b', 'w', 'h', 'q', 'e', 's', 'r', 'x', 'y'), $unit)]"/></beat-unit>
            <xsl:if test="contains(substring-before(@mark, '='), '.')"><beat-unit-dot/></xsl:if>
            <per-minute><xsl:value-of select="substring-after(@mark, '=')"/></per-minute>
          </metronome>
        </direction-type>
      </xsl:if>
    </xsl:variable>
    <xsl:if test="exists($content)">
      <direction>
        <xsl:sequence select="$content"/>
        <xsl:if test="@k = 'A'"><voice><xsl:value-of select="@v"/></voice></xsl:if>
        <xsl:if test="$multi"><staff><xsl:value-of select="xs:integer(@stf) - $first + 1"/></staff></xsl:if>
      </direction>
    </xsl:if>
  </xsl:template>

  <!-- N, R or G to a note -->
  <xsl:template match="r" mode="note">
    <xsl:param name="chord" as="xs:boolean"/>
    <xsl:param name="multi" as="xs:boolean"/>
    <xsl:param name="first" as="xs:integer"/>
    <xsl:variable name="dur" select="xs:integer(@dur)"/>
    <xsl:variable name="fl" select="string(@fl)"/>
    <xsl:variable name="mods" select="tokenize(@mods, ',') ! xs:integer(substring-before(. || ':', ':'))"/>
    <xsl:variable name="staff" select="xs:integer(@stf) - $first + 1"/>
    <note>
      <xsl:if test="@appear = '0'"><xsl:attribute name="print-object">no</xsl:attribute></xsl:if>
      <xsl:if test="@k = 'G'"><grace/></xsl:if>
      <xsl:if test="$chord"><chord/></xsl:if>
      <xsl:choose>
        <xsl:when test="@k = 'R'">
          <rest><xsl:if test="$dur lt 0"><xsl:attribute name="measure">yes</xsl:attribute></xsl:if></rest>
        </xsl:when>
        <xsl:otherwise>
          <!-- the natural note is nn - (eAcc - 3); a black key left over is spelled as a sharp -->
          <xsl:variable name="natural" select="xs:integer(@nn) - (xs:integer(@eAcc) - 3)"/>
          <xsl:variable name="pc" select="$natural mod 12 + 1"/>
          <xsl:variable name="alter" select="xs:integer(@eAcc) - 3 + (0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0)[$pc]"/>
          <pitch>
            <step><xsl:value-of select="('C', 'C', 'D', 'D', 'E', 'F', 'F', 'G', 'G', 'A', 'A', 'B')[$pc]"/></step>
            <xsl:if test="$alter ne 0"><alter><xsl:value-of select="$alter"/></alter></xsl:if>
            <octave><xsl:value-of select="$natural idiv 12 - 1"/></octave>
          </pitch>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:if test="@k ne 'G'">
        <duration><xsl:value-of select="nl:ticks(.)"/></duration>
        <xsl:if test="substring($fl, 2, 1) = ')'"><tie type="stop"/></xsl:if>
        <xsl:if test="substring($fl, 3, 1) = '('"><tie type="start"/></xsl:if>
      </xsl:if>
      <voice><xsl:value-of select="@v"/></voice>
      <xsl:if test="$dur ge 1 and $dur le 9"><type><xsl:value-of select="$types[$dur]"/></type></xsl:if>
      <xsl:for-each select="1 to xs:integer(@dots)"><dot/></xsl:for-each>
      <xsl:if test="@acc = ('1', '2', '3', '4', '5')">
        <accidental><xsl:value-of select="('flat-flat', 'flat', 'natural', 'sharp', 'double-sharp')[xs:integer(current()/@acc)]"/></accidental>
      </xsl:if>
      <xsl:variable name="tuplet" select="nl:tuplet(.)"/>
      <xsl:if test="$tuplet">
        <time-modification>
          <actual-notes><xsl:value-of select="$tuplet/@num"/></actual-notes>
          <normal-notes><xsl:value-of select="$tuplet/@denom"/></normal-notes>
        </time-modification>
      </xsl:if>
      <xsl:if test="$multi"><staff><xsl:value-of select="$staff"/></staff></xsl:if>
      <xsl:variable name="notations" as="element()*">
        <xsl:if test="substring($fl, 2, 1) = ')'"><tied type="stop"/></xsl:if>
        <xsl:if test="substring($fl, 3, 1) = '('"><tied type="start"/></xsl:if>
        <xsl:if test="substring($fl, 4, 1) = '&gt;'"><slur type="stop"/></xsl:if>
        <xsl:if test="substring($fl, 5, 1) = '&lt;'"><slur type="start"/></xsl:if>
        <xsl:if test="$mods = 10"><fermata/></xsl:if>
        <xsl:if test="$mods = (11, 17, 18, 19)">
          <ornaments>
            <xsl:for-each select="$mods[. = (11, 17, 18, 19)]">
              <xsl:element name="{('trill-mark', '', '', '', '', '', 'mordent', 'inverted-mordent', 'turn')[current() - 10]}"/>
            </xsl:for-each>
          </ornaments>
        </xsl:if>
        <xsl:if test="$mods = (12 to 16)">
          <articulations>
            <xsl:for-each select="$mods[. = (12 to 16)]">
              <xsl:element name="{('accent', 'strong-accent', 'staccato', 'staccatissimo', 'tenuto')[current() - 11]}"/>
            </xsl:for-each>
          </articulations>
        </xsl:if>
        <xsl:if test="$mods = (22, 23)">
          <technical>
            <xsl:for-each select="$mods[. = (22, 23)]">
              <xsl:element name="{('up-bow', 'down-bow')[current() - 21]}"/>
            </xsl:for-each>
          </technical>
        </xsl:if>
      </xsl:variable>
      <xsl:if test="exists($notations)"><notations><xsl:sequence select="$notations"/></notations></xsl:if>
      <xsl:for-each select="key('attached', @i)[starts-with(@style, 'L')]">
        <lyric><syllabic>single</syllabic><text><xsl:value-of select="@text"/></text></lyric>
      </xsl:for-each>
    </note>
  </xsl:template>
</xsl:stylesheet>
