var factor = 1;
