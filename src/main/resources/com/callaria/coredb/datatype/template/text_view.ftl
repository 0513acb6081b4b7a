${(value!)?html}
