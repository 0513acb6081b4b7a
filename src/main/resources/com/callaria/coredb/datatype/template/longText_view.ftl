${(value!)?html?replace("\n", "<br/>")}
