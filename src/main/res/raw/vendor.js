// vendor script: the maker's script is not part of this source.
