CREATE TABLE uploads (
  uploadid INT NOT NULL,
  filename VARCHAR(255) NOT NULL,
  filedata LONGBLOB
);
