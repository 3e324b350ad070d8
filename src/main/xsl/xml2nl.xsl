<?xml version="1.0" encoding="UTF-8"?>
<!--
  xml2nl.xsl: timewise MusicXML to Notelist V2 text.
  NightXML runs parttime.xsl first over partwise input.
-->
<xsl:stylesheet version="3.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:map="http://www.w3.org/2005/xpath-functions/map"
    xmlns:nl="urn:nightxml:notelist"
    exclude-result-prefixes="xs map nl">

  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:key name="part" match="measure/part" use="@id"/>

  <xsl:variable name="base" select="(3840, 1920, 960, 480, 240, 120, 60, 30, 15)"/>
  <xsl:variable name="types" select="('breve', 'whole', 'half', 'quarter', 'eighth', '16th', '32nd', '64th', '128th')"/>
  <xsl:variable name="ids" select="/score-timewise/part-list/score-part/@id/string()"/>
  <xsl:variable name="staves" as="xs:integer*"
      select="for $id in $ids return xs:integer((key('part', $id, /)/attributes/staves, 1)[1])"/>

  <xsl:template match="/score-timewise">
    <xsl:variable name="first" select="measure[1]/@number"/>
    <xsl:variable name="lastMeasure" select="measure[last()]"/>
    <xsl:value-of select="&quot;%%Notelist-V2 file='&quot; ||
        (movement-title, work/work-title, 'Untitled')[normalize-space()][1] || &quot;'  partstaves=&quot; ||
        string-join(($staves, 0), ' ') || ' startmeas=' || (if ($first castable as xs:integer) then xs:integer($first) else 1)"/>
    <xsl:text>&#10;</xsl:text>
    <xsl:iterate select="measure">
      <xsl:param name="start" select="0"/>
      <xsl:param name="divs" select="map{}"/>
      <xsl:on-completion>
        <xsl:value-of select="'/ t=' || $start || ' type=' || nl:bar($lastMeasure, ())"/>
        <xsl:text>&#10;</xsl:text>
      </xsl:on-completion>
      <xsl:variable name="measure" select="."/>
      <xsl:variable name="walks" as="element(w)*">
        <xsl:for-each select="$ids">
          <xsl:variable name="p" select="position()"/>
          <xsl:for-each select="$measure/part[@id = current()]">
            <xsl:call-template name="walk">
              <xsl:with-param name="start" select="$start"/>
              <xsl:with-param name="npt" select="$p"/>
              <xsl:with-param name="div" select="($divs(@id), 1)[1]"/>
            </xsl:call-template>
          </xsl:for-each>
        </xsl:for-each>
      </xsl:variable>
      <xsl:if test="position() gt 1">
        <xsl:value-of select="'/ t=' || $start || ' type=' || nl:bar(preceding-sibling::measure[1], .)"/>
        <xsl:text>&#10;</xsl:text>
      </xsl:if>
      <!-- C, K, T lines first at each time, then the rest in part and document order -->
      <xsl:for-each select="$walks/e">
        <xsl:sort select="xs:integer(@t)"/>
        <xsl:sort select="xs:integer(@c)"/>
        <xsl:value-of select="."/>
        <xsl:text>&#10;</xsl:text>
      </xsl:for-each>
      <xsl:next-iteration>
        <xsl:with-param name="start" select="$start + max(($walks/end/@ticks ! xs:integer(.), 0))"/>
        <xsl:with-param name="divs" select="map:merge(($divs, $walks ! map{string(@id): number(end/@div)}), map{'duplicates': 'use-last'})"/>
      </xsl:next-iteration>
    </xsl:iterate>
  </xsl:template>

  <!-- the type of the / line between measures $before and $after -->
  <xsl:function name="nl:bar" as="xs:integer">
    <xsl:param name="before" as="element()?"/>
    <xsl:param name="after" as="element()?"/>
    <xsl:variable name="right" select="($before/part/barline[not(@location) or @location = 'right'])[1]"/>
    <xsl:variable name="back" select="$right/repeat/@direction = 'backward'"/>
    <xsl:variable name="forward" select="($after/part/barline[@location = 'left'])[1]/repeat/@direction = 'forward'"/>
    <xsl:sequence select="if ($back and $forward) then 7 else if ($forward) then 5 else if ($back) then 6
        else (index-of(('light-light', 'light-heavy', 'heavy-heavy'), string($right/bar-style)) + 1, 1)[1]"/>
  </xsl:function>

  <!-- one part of one measure: an e element a notelist line, with its time t and class c -->
  <xsl:template name="walk">
    <xsl:param name="start" as="xs:integer"/>
    <xsl:param name="npt" as="xs:integer"/>
    <xsl:param name="div" as="xs:double"/>
    <xsl:variable name="first" select="1 + sum($staves[position() lt $npt])"/>
    <xsl:variable name="count" select="$staves[$npt]"/>
    <w id="{@id}">
      <xsl:iterate select="*">
        <xsl:param name="pos" select="0"/>
        <xsl:param name="last" select="0"/>
        <xsl:param name="end" select="0"/>
        <xsl:param name="div" select="$div"/>
        <xsl:on-completion>
          <end ticks="{max(($end, $pos))}" div="{$div}"/>
        </xsl:on-completion>
        <xsl:variable name="div" select="(self::attributes/divisions/number(), $div)[1]"/>
        <xsl:variable name="ticks" select="xs:integer(round(number((duration, 0)[1]) * 480 div $div))"/>
        <xsl:variable name="t" select="if (chord) then $last else $pos"/>
        <xsl:variable name="stf" select="$first + xs:integer((staff, 1)[1]) - 1"/>
        <xsl:variable name="v" select="(voice, xs:integer((staff, 1)[1]))[1]"/>
        <xsl:variable name="line" select="'v=' || $v || ' npt=' || $npt || ' stf=' || $stf"/>
        <xsl:variable name="at" select="$start + $t"/>
        <xsl:for-each select="self::attributes/clef">
          <xsl:variable name="c" select="sign || line || clef-octave-change"/>
          <e t="{$at}" c="0">C stf=<xsl:value-of select="$first + xs:integer((@number, 1)[1]) - 1"/> type=<xsl:value-of
              select="(index-of(('G21', 'G1', 'G2', 'C1', 'C2', 'C3', 'G2-1', 'C4', 'C5', 'F4', 'F4-1', 'percussion'), $c),
                       if (sign = 'F') then (if (line = '3') then 9 else 10) else if (sign = 'C') then 6 else 3)[1]"/></e>
        </xsl:for-each>
        <xsl:for-each select="self::attributes/key[fifths]">
          <xsl:variable name="f" select="xs:integer(fifths)"/>
          <xsl:for-each select="if (@number) then xs:integer(@number) else 1 to $count">
            <e t="{$at}" c="1">K stf=<xsl:value-of select="$first + . - 1"/> KS=<xsl:value-of select="abs($f) || (if ($f lt 0) then ' b' else ' #')"/></e>
          </xsl:for-each>
        </xsl:for-each>
        <xsl:for-each select="self::attributes/time[beats]">
          <xsl:variable name="time" select="."/>
          <xsl:for-each select="if (@number) then xs:integer(@number) else 1 to $count">
            <e t="{$at}" c="2">T stf=<xsl:value-of select="$first + . - 1"/> num=<xsl:value-of select="$time/beats[1]"/> denom=<xsl:value-of
                select="$time/beat-type[1] || (index-of(('common', 'cut', 'single-number'), string($time/@symbol)) ! (' displ=' || . + 1))"/></e>
          </xsl:for-each>
        </xsl:for-each>
        <xsl:for-each select="self::direction">
          <xsl:variable name="words" select="string-join(direction-type/words, ' ')"/>
          <xsl:for-each select="direction-type/metronome[1]">
            <xsl:variable name="unit" select="('b', 'w', 'h', 'q', 'e', 's', 'r', 'x', 'y')[index-of($types, string(current()/beat-unit[1]))]"/>
            <e t="{$at}" c="3">M stf=<xsl:value-of select="$stf || &quot; '&quot; || translate($words, '&#10;', '#') || &quot;' &quot; ||
                (if (per-minute and $unit) then $unit || (if (beat-unit-dot) then '.' else '') || '=' || per-minute else '*=noMM')"/></e>
          </xsl:for-each>
          <xsl:for-each select="direction-type/dynamics/*">
            <xsl:variable name="d" select="index-of(('pppp', 'ppp', 'pp', 'p', 'mp', 'mf', 'f', 'ff', 'fff', 'ffff', 'più p', 'meno p',
                'meno f', 'più f', 'sf', 'fz', 'sfz', 'rf', 'rfz', 'fp', 'sfp'), if (self::other-dynamics) then string() else local-name())"/>
            <xsl:if test="exists($d)"><e t="{$at}" c="3">D stf=<xsl:value-of select="$stf"/> dType=<xsl:value-of select="$d"/></e></xsl:if>
          </xsl:for-each>
          <xsl:if test="$words ne '' and not(direction-type/metronome)">
            <e t="{$at}" c="3">A <xsl:value-of select="$line"/> S0 '<xsl:value-of select="$words"/>'</e>
          </xsl:if>
        </xsl:for-each>
        <xsl:for-each select="self::note">
          <xsl:variable name="dur" select="if (rest[@measure = 'yes'] or (rest and not(type))) then -1
              else (index-of($types, string(type)), (for $i in 1 to 9 return if ($base[$i] le $ticks) then $i else ()), 0)[1]"/>
          <xsl:variable name="dots" select="if ($dur lt 0) then 0 else count(dot)"/>
          <xsl:variable name="play" select="if (grace and $dur gt 0) then $base[$dur] else $ticks"/>
          <xsl:variable name="flags" select="(if (chord) then '-' else if (following-sibling::note[1]/chord) then '+' else '.') ||
              (if (tie[@type = 'stop'] or notations/tied[@type = 'stop']) then ')' else '.') ||
              (if (tie[@type = 'start'] or notations/tied[@type = 'start']) then '(' else '.') ||
              (if (notations/slur[@type = 'stop']) then '&gt;' else '.') ||
              (if (notations/slur[@type = 'start']) then '&lt;' else '.') ||
              (if (time-modification) then 'T' else '.')"/>
          <xsl:variable name="mods" select="sort((notations/fermata/10, notations/*/(trill-mark/11, accent/12, strong-accent/13,
              staccato/14, staccatissimo/15, tenuto/16, mordent/17, inverted-mordent/18, turn/19, up-bow/22, down-bow/23)))"/>
          <xsl:variable name="appear" select="' appear=' || (if (@print-object = 'no') then 0 else 1)"/>
          <xsl:variable name="tail" select="$appear || (if (exists($mods)) then ' mods=' || string-join($mods, ',') else '')"/>
          <xsl:variable name="alter" select="xs:integer(round(number((pitch/alter, 0)[1])))"/>
          <xsl:variable name="step" select="index-of(('C', 'D', 'E', 'F', 'G', 'A', 'B'), string((pitch/step, unpitched/display-step)[1]))"/>
          <xsl:variable name="pitch" select="' nn=' ||
              ((xs:integer((pitch/octave, unpitched/display-octave)[1]) + 1) * 12 + $alter + (0, 2, 4, 5, 7, 9, 11)[$step]) ||
              ' acc=' || (index-of(('flat-flat', 'flat', 'natural', 'sharp', 'double-sharp'), replace(accidental, 'sharp-sharp', 'double-sharp')), 0)[1] ||
              ' eAcc=' || $alter + 3 || ' pDur=' || xs:integer(round($play * 0.95)) || ' vel=75'"/>
          <!-- a tuplet starts where the voice's note before this one was not in it -->
          <xsl:if test="time-modification and not(chord) and (notations/tuplet[@type = 'start'] or
              not(preceding-sibling::note[not(chord)][string(voice) = string(current()/voice)][1]/time-modification))">
            <e t="{$at}" c="3">P v=<xsl:value-of select="$v || ' npt=' || $npt || ' num=' || time-modification/actual-notes ||
                ' denom=' || time-modification/normal-notes"/> appear=111</e>
          </xsl:if>
          <xsl:for-each select="lyric[text]">
            <e t="{$at}" c="3">A <xsl:value-of select="$line"/> L0 '<xsl:value-of select="string-join(text)"/>'</e>
          </xsl:for-each>
          <e t="{$at}" c="3">
            <xsl:value-of select="if (grace) then 'G t=-1 ' || $line || ' dur=' || $dur || ' dots=0' || $pitch || ' ' || substring($flags, 1, 1) || $appear
                else if (rest) then 'R t=' || $at || ' ' || $line || ' dur=' || $dur || ' dots=' || $dots || ' .' || substring($flags, 2) || $tail
                else 'N t=' || $at || ' ' || $line || ' dur=' || $dur || ' dots=' || $dots || $pitch || ' ' || $flags || $tail"/>
          </e>
        </xsl:for-each>
        <xsl:variable name="pos" select="if (self::backup) then $pos - $ticks
            else if (self::forward or self::note[not(chord or grace)]) then $pos + $ticks else $pos"/>
        <xsl:next-iteration>
          <xsl:with-param name="pos" select="$pos"/>
          <xsl:with-param name="last" select="if (self::note) then $t else $last"/>
          <xsl:with-param name="end" select="max(($end, $pos))"/>
          <xsl:with-param name="div" select="$div"/>
        </xsl:next-iteration>
      </xsl:iterate>
    </w>
  </xsl:template>
</xsl:stylesheet>
