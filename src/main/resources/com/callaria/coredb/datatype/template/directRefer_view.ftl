${(value.displayValue!)?html}
