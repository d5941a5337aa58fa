// AM_JAVASCRIPT_VERSION: 0.0.0; the maker's script is not part of this source.
