${(value!)?replace(".", "*", "r")}
