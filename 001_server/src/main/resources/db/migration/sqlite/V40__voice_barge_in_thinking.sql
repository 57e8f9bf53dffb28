-- Whether talking over an answer also stops it while the agent is thinking (null: the default).
-- Its own migration, after the baseline: SqliteBaselineMend tells a 1.0.4 database by this column
-- being in the baseline while V40 is not applied.
alter table workspace add column voice_barge_in_thinking boolean;
