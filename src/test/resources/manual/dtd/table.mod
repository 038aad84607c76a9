<!ELEMENT table (tgroup)>
<!ATTLIST table lid CDATA #REQUIRED>
<!ELEMENT tgroup (colspec*, thead?, tbody?)>
<!ELEMENT thead (row+)>
<!ATTLIST tgroup cols CDATA #REQUIRED>
<!ELEMENT colspec EMPTY>
<!ATTLIST colspec colwidth CDATA #REQUIRED>
<!ELEMENT tbody (row+)>
<!ELEMENT row (entry+)>
<!ELEMENT entry (#PCDATA)>
